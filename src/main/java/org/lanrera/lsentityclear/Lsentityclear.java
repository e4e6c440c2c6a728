/*
 * The mod's entry point: the constructor registers Config.SPEC as a COMMON config, and debug logs
 * at info level only while Config.debug is true, putting the mod id in front of each message.
 */
package org.lanrera.lsentityclear;

import com.mojang.logging.LogUtils;

import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

import org.slf4j.Logger;

@Mod(Lsentityclear.MODID)
public class Lsentityclear {
    public static final String MODID = "lsentityclear";
    private static final Logger LOGGER = LogUtils.getLogger();

    public Lsentityclear() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, Config.SPEC);
    }

    // Простейший дебаг-логгер
    public static void debug(String message, Object... args) {
        // The flag is read on each call, so switching debug by command takes effect immediately.
        if (!Config.debug) return;
        if (args == null || args.length == 0) {
            LOGGER.info("[{}] " + message, MODID);
            return;
        }
        // The format gains a leading "[{}] " placeholder, so MODID goes first and the caller's
        // arguments shift right by one to stay matched with their placeholders.
        Object[] newArgs = new Object[args.length + 1];
        newArgs[0] = MODID;
        System.arraycopy(args, 0, newArgs, 1, args.length);
        LOGGER.info("[{}] " + message, newArgs);
    }
}
