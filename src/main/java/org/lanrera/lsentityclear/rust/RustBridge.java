/*
 * Hands snapshots of players and entities in one dimension to a native library through a single
 * reusable direct buffer, and returns the UUIDs the library marks with action 1; it also forwards
 * single-entity removals and spawn checks. The library is loaded once, at class initialization,
 * first from the library path and then from a copy extracted out of the jar's resources. If
 * loading fails, every public call returns an empty list, null or nothing. Each dimension reaches
 * native code as a name-based UUID of its key's identifier string.
 */
package org.lanrera.lsentityclear.rust;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

import org.lanrera.lsentityclear.Lsentityclear;

public final class RustBridge {
	/**
	 * Record sizes in bytes: a player is two UUID longs plus three doubles (40), an entity adds
	 * five ints to that (60), and a command slot is two UUID longs plus an action int and a
	 * reserved int (24).
	 */
	private static final int PLAYER_STRIDE = 8 + 8 + 8 + 8 + 8;
	private static final int ENTITY_STRIDE = 8 + 8 + 8 + 8 + 8 + 4 + 4 + 4 + 4 + 4;
	private static final int COMMAND_STRIDE = 8 + 8 + 4 + 4;
	private static final String LIB_NAME = "entityrust";
	/**
	 * Set during class initialization, so loading is tried once and the result never changes.
	 */
	private static final boolean ENABLED = loadNative();
	/**
	 * A grow-only scratch buffer, reached only through ensureCapacity from the synchronized
	 * processTick.
	 */
	private static ByteBuffer BUFFER;
	
	private RustBridge() {
		
	}
	
	public static boolean isAvailable() {
		return ENABLED;
	}
	
	public static synchronized List<UUID> processTick(ResourceKey<Level> dimension, long gameTime, List<PlayerSnapshot> players, List<EntitySnapshot> entities) {
		if (!ENABLED) {
			return Collections.emptyList();
		}
		
		int playerCount = players != null ? players.size() : 0;
		int entityCount = entities != null ? entities.size() : 0;
		// At least one command slot is reserved, so the command area exists even with no entities.
		int commandCapacity = Math.max(entityCount, 1);
		// The layout is players, then entities, then command slots; with 2 players and 3 entities
		// that is 80 + 180 + 72 = 332 bytes, and the commands start at offset 260.
		int required = playerCount * PLAYER_STRIDE + entityCount * ENTITY_STRIDE + commandCapacity * COMMAND_STRIDE;
		ByteBuffer buffer = ensureCapacity(required);
		// Set on every call because the buffer may have just been reallocated, and a new direct
		// buffer starts out big-endian.
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(0);
		
		if (players != null) {
			for (PlayerSnapshot player : players) {
				buffer.putLong(player.mostBits);
				buffer.putLong(player.leastBits);
				buffer.putDouble(player.x);
				buffer.putDouble(player.y);
				buffer.putDouble(player.z);
			}
		}
		
		if (entities != null) {
			for (EntitySnapshot entity : entities) {
				buffer.putLong(entity.mostBits);
				buffer.putLong(entity.leastBits);
				buffer.putDouble(entity.x);
				buffer.putDouble(entity.y);
				buffer.putDouble(entity.z);
				buffer.putInt(entity.typeId);
				buffer.putInt(entity.limit);
				buffer.putInt(entity.xzHalf);
				buffer.putInt(entity.yHalf);
				buffer.putInt(entity.despawnSeconds);
			}
		}
		
		UUID dimensionId = dimensionUuid(dimension);
		int commands = nativeProcess(buffer, playerCount, entityCount, commandCapacity, gameTime, dimensionId.getMostSignificantBits(), dimensionId.getLeastSignificantBits());
		if (commands <= 0) {
			return Collections.emptyList();
		}
		
		int commandOffset = playerCount * PLAYER_STRIDE + entityCount * ENTITY_STRIDE;
		buffer.position(commandOffset);
		List<UUID> result = new ArrayList<>(commands);
		// The count is capped at commandCapacity so that a larger return value cannot read past
		// the limit. Every slot uses 24 bytes whatever its action, and only action 1 adds a UUID.
		for (int i = 0; i < commands && i < commandCapacity; i++) {
			long most = buffer.getLong();
			long least = buffer.getLong();
			int action = buffer.getInt();
			buffer.getInt(); // reserved
			if (action == 1) {
				result.add(new UUID(most, least));
			}
		}
		return result;
	}
	
	public static void removeEntity(ResourceKey<Level> dimension, UUID uuid) {
		if (!ENABLED || uuid == null) {
			return;
		}
		UUID dimensionId = dimensionUuid(dimension);
		nativeRemoveEntity(dimensionId.getMostSignificantBits(), dimensionId.getLeastSignificantBits(), uuid.getMostSignificantBits(), uuid.getLeastSignificantBits());
	}
	
	/**
	 * Returns null when the library is unavailable or returns -1, true for status 1, and false for
	 * any other status.
	 */
	public static Boolean checkSpawn(ResourceKey<Level> dimension, int typeId, int limit, int xzHalf, int yHalf, double x, double y, double z) {
		if (!ENABLED) {
			return null;
		}
		UUID dimensionId = dimensionUuid(dimension);
		int status = nativeCheckSpawn(dimensionId.getMostSignificantBits(), dimensionId.getLeastSignificantBits(), typeId, limit, xzHalf, yHalf, x, y, z);
		if (status == -1) {
			return null;
		}
		return status == 1;
	}
	
	/**
	 * Reallocates only when the current buffer is too small, so a smaller tick reuses the larger
	 * buffer. clear then limit(size) puts the position back at 0, and any write past size throws.
	 */
	private static ByteBuffer ensureCapacity(int size) {
		if (BUFFER == null || BUFFER.capacity() < size) {
			BUFFER = ByteBuffer.allocateDirect(size);
		}
		BUFFER.clear();
		BUFFER.limit(size);
		return BUFFER;
	}
	
	private static boolean loadNative() {
		try {
			System.loadLibrary(LIB_NAME);
			Lsentityclear.debug("RustBridge loaded via System.loadLibrary");
			return true;
		} catch (UnsatisfiedLinkError ignored) {
		}

		// Not on the library path: try the copy bundled in the jar
		String mappedName = System.mapLibraryName(LIB_NAME);
		// An unrecognised OS disables the bridge here without trying the flat /native/ path below.
		String osDir = detectOsSubdir();
		if (osDir == null) {
			Lsentityclear.debug("RustBridge disabled \u2014 unsupported OS for native library");
			return false;
		}

		String resourcePath = "/native/" + osDir + "/" + mappedName;
		if (tryLoadFromResource(resourcePath, mappedName)) {
			return true;
		}

		String fallbackPath = "/native/" + mappedName;
		if (tryLoadFromResource(fallbackPath, mappedName)) {
			return true;
		}

		Lsentityclear.debug("RustBridge disabled \u2014 resource {} or {} not found", resourcePath, fallbackPath);
		return false;
	}

	private static boolean tryLoadFromResource(String resourcePath, String mappedName) {
		try (InputStream in = RustBridge.class.getResourceAsStream(resourcePath)) {
			if (in == null) {
				return false;
			}
			// mappedName is used as the temp-file suffix, so the extracted copy keeps the
			// platform's library file-name ending.
			Path temp = Files.createTempFile("lsentityclear-", mappedName);
			temp.toFile().deleteOnExit();
			Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
			System.load(temp.toString());
			Lsentityclear.debug("RustBridge loaded native library from resources: {}", resourcePath);
			return true;
		} catch (IOException | UnsatisfiedLinkError ex) {
			Lsentityclear.debug("RustBridge failed to load {}: {}", resourcePath, ex.toString());
			return false;
		}
	}
	
	private static UUID dimensionUuid(ResourceKey<Level> dimension) {
		// nameUUIDFromBytes is deterministic, so the same key string always gives the same pair of
		// longs.
		String key = dimension.m_135782_().toString();
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8));
	}

	private static String detectOsSubdir() {
		String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		String arch = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
		// An arch string containing aarch64 or arm64 becomes aarch64, any other containing 64
		// (such as amd64) becomes x86_64, and anything else is kept as it is; Linux on amd64 gives
		// linux-x86_64.
		String archNormalized = arch.contains("aarch64") || arch.contains("arm64") ? "aarch64" : arch.contains("64") ? "x86_64" : arch;
		if (os.contains("win")) {
			return "windows-" + archNormalized;
		}
		if (os.contains("mac") || os.contains("darwin")) {
			return "macos-" + archNormalized;
		}
		if (os.contains("nux") || os.contains("linux")) {
			return "linux-" + archNormalized;
		}
		return null;
	}
	
	public record PlayerSnapshot(long mostBits, long leastBits, double x, double y, double z) {
	}
	
	public record EntitySnapshot(long mostBits, long leastBits, double x, double y, double z, int typeId, int limit, int xzHalf, int yHalf, int despawnSeconds) {
	}
	
	public static PlayerSnapshot snapshot(ServerPlayer player) {
		UUID uuid = player.m_20148_();
		return new PlayerSnapshot(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), player.m_20185_(), player.m_20186_(), player.m_20189_());
	}
	
	public static EntitySnapshot snapshot(LivingEntity entity, int typeId, int limit, int xzHalf, int yHalf, int despawnSeconds) {
		UUID uuid = entity.m_20148_();
		return new EntitySnapshot(uuid.getMostSignificantBits(), uuid.getLeastSignificantBits(), entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), typeId, limit, xzHalf, yHalf, despawnSeconds);
	}
	
	private static native int nativeProcess(ByteBuffer buffer, int playerCount, int entityCount, int commandCapacity, long gameTime, long dimensionMost, long dimensionLeast);
	
	private static native void nativeRemoveEntity(long dimensionMost, long dimensionLeast, long uuidMost, long uuidLeast);
	
	private static native int nativeCheckSpawn(long dimensionMost, long dimensionLeast, int typeId, int limit, int xzHalf, int yHalf, double x, double y, double z);
}
