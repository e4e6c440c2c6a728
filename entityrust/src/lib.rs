//! entityrust: the native half of lsentityclear's spawn and despawn decisions, called through JNI
//! by org.lanrera.lsentityclear.rust.RustBridge. It keeps, per dimension, the last picture of
//! players and tracked entities that the mod sent, with each entity's despawn deadline. Only the
//! standard library is used, so the one JNI call it needs is read from the JNIEnv function table.
use std::collections::HashMap;
use std::ffi::c_void;
use std::sync::{Mutex, MutexGuard};

type JniEnv = *const *const *const c_void;
type Uuid = (i64, i64);

/// Index of GetDirectBufferAddress in the JNIEnv function table.
const GET_DIRECT_BUFFER_ADDRESS: usize = 230;
/// The record layouts of RustBridge's buffer, little-endian.
const PLAYER_STRIDE: usize = 40;
const ENTITY_STRIDE: usize = 60;
const COMMAND_STRIDE: usize = 24;
const ACTION_DESPAWN: i32 = 1;

struct Entity {
    pos: [f64; 3],
    type_id: i32,
}

#[derive(Default)]
struct Dimension {
    players: Vec<[f64; 3]>,
    entities: HashMap<Uuid, Entity>,
    /// Entity id to the game time at which it despawns.
    deadlines: HashMap<Uuid, i64>,
}

static DIMENSIONS: Mutex<Option<HashMap<Uuid, Dimension>>> = Mutex::new(None);

fn dimensions() -> MutexGuard<'static, Option<HashMap<Uuid, Dimension>>> {
    DIMENSIONS.lock().unwrap_or_else(|poisoned| poisoned.into_inner())
}

/// Whether the box of half-extents xz and y around `center` holds `pos`, bounds included.
fn inside(center: &[f64; 3], pos: &[f64; 3], xz: f64, y: f64) -> bool {
    (center[0] - pos[0]).abs() <= xz && (center[1] - pos[1]).abs() <= y && (center[2] - pos[2]).abs() <= xz
}

fn bytes<const N: usize>(buf: &[u8], at: usize) -> [u8; N] {
    buf[at..at + N].try_into().unwrap()
}

fn long(buf: &[u8], at: usize) -> i64 {
    i64::from_le_bytes(bytes(buf, at))
}

fn int(buf: &[u8], at: usize) -> i32 {
    i32::from_le_bytes(bytes(buf, at))
}

fn position(buf: &[u8], at: usize) -> [f64; 3] {
    [0, 8, 16].map(|o| f64::from_le_bytes(bytes(buf, at + o)))
}

/// Takes this dimension's players and tracked entities as its new picture, runs the despawn
/// deadlines and writes a despawn command for each entity whose deadline has come. Returns the
/// number of commands written.
#[no_mangle]
pub extern "system" fn Java_org_lanrera_lsentityclear_rust_RustBridge_nativeProcess(
    env: JniEnv, _class: *mut c_void, buffer: *mut c_void, player_count: i32, entity_count: i32,
    command_capacity: i32, game_time: i64, dim_most: i64, dim_least: i64,
) -> i32 {
    let [players, entities, capacity] = [player_count, entity_count, command_capacity].map(|n| n.max(0) as usize);
    let commands_at = players * PLAYER_STRIDE + entities * ENTITY_STRIDE;
    let buf = unsafe {
        let get_address: extern "system" fn(JniEnv, *mut c_void) -> *mut u8 =
            std::mem::transmute(*(*env).add(GET_DIRECT_BUFFER_ADDRESS));
        let address = get_address(env, buffer);
        if address.is_null() {
            return 0;
        }
        std::slice::from_raw_parts_mut(address, commands_at + capacity * COMMAND_STRIDE)
    };
    let mut dimensions = dimensions();
    let dim = dimensions.get_or_insert_with(HashMap::new).entry((dim_most, dim_least)).or_default();
    dim.players = (0..players).map(|i| position(buf, i * PLAYER_STRIDE + 16)).collect();
    let mut picture = HashMap::with_capacity(entities);
    let mut despawn = Vec::new();
    for i in 0..entities {
        let at = players * PLAYER_STRIDE + i * ENTITY_STRIDE;
        let id = (long(buf, at), long(buf, at + 8));
        let pos = position(buf, at + 16);
        let (xz, y) = (int(buf, at + 48) as f64, int(buf, at + 52) as f64);
        // A player back in the area stops the timer.
        if dim.players.iter().any(|p| inside(p, &pos, xz, y)) {
            dim.deadlines.remove(&id);
        } else if !dim.deadlines.contains_key(&id) {
            dim.deadlines.insert(id, game_time + int(buf, at + 56) as i64 * 20);
        }
        if dim.deadlines.get(&id).map_or(false, |&deadline| game_time >= deadline) && despawn.len() < capacity {
            dim.deadlines.remove(&id);
            despawn.push(id);
        }
        picture.insert(id, Entity { pos, type_id: int(buf, at + 40) });
    }
    dim.deadlines.retain(|id, _| picture.contains_key(id));
    dim.entities = picture;
    for (i, (most, least)) in despawn.iter().enumerate() {
        let at = commands_at + i * COMMAND_STRIDE;
        buf[at..at + 8].copy_from_slice(&most.to_le_bytes());
        buf[at + 8..at + 16].copy_from_slice(&least.to_le_bytes());
        buf[at + 16..at + 20].copy_from_slice(&ACTION_DESPAWN.to_le_bytes());
        buf[at + 20..at + 24].copy_from_slice(&0i32.to_le_bytes());
    }
    despawn.len() as i32
}

/// 1 allows the spawn, 0 denies it, -1 means this dimension has no picture yet.
#[no_mangle]
pub extern "system" fn Java_org_lanrera_lsentityclear_rust_RustBridge_nativeCheckSpawn(
    _env: JniEnv, _class: *mut c_void, dim_most: i64, dim_least: i64, type_id: i32, limit: i32,
    xz_half: i32, y_half: i32, x: f64, y: f64, z: f64,
) -> i32 {
    let dimensions = dimensions();
    let dim = match dimensions.as_ref().and_then(|dims| dims.get(&(dim_most, dim_least))) {
        Some(dim) => dim,
        None => return -1,
    };
    let (pos, xz, yh) = ([x, y, z], xz_half as f64, y_half as f64);
    let distance = |p: &[f64; 3]| (0..3).map(|i| (p[i] - pos[i]).powi(2)).sum::<f64>();
    // The nearest player whose area holds the spawn point; the first one on a tie.
    let nearest = dim.players.iter().filter(|p| inside(p, &pos, xz, yh))
        .min_by(|a, b| distance(a).total_cmp(&distance(b)));
    let player = match nearest {
        Some(player) => player,
        None => return 0,
    };
    let count = dim.entities.values().filter(|e| e.type_id == type_id && inside(player, &e.pos, xz, yh)).count();
    if count as i64 >= limit as i64 { 0 } else { 1 }
}

/// Forgets the entity in that dimension: its place in the picture and its deadline.
#[no_mangle]
pub extern "system" fn Java_org_lanrera_lsentityclear_rust_RustBridge_nativeRemoveEntity(
    _env: JniEnv, _class: *mut c_void, dim_most: i64, dim_least: i64, uuid_most: i64, uuid_least: i64,
) {
    if let Some(dim) = dimensions().as_mut().and_then(|dims| dims.get_mut(&(dim_most, dim_least))) {
        dim.entities.remove(&(uuid_most, uuid_least));
        dim.deadlines.remove(&(uuid_most, uuid_least));
    }
}
