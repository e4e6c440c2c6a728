/*
 * Starts the server with a file that sets only xzHalfExtent and one pig rule. It then checks that
 * these values are in force and that the missing keys are written back with their defaults. It
 * also checks that the native library loads exactly when the entityrust.expected property says so,
 * and that an aarch64 machine gets its own library folder.
 */
package org.lanrera.lsentityclear;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;

import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lanrera.lsentityclear.rust.RustBridge;

class StartTest extends ServerHarness {
    @BeforeAll
    static void startWithEditedFile() throws Exception {
        start("[defaults]\nxzHalfExtent = 20\n" + rule("id=minecraft:pig; limit=1") + "\n");
    }

    @Test
    void fileValuesAreInForceAndMissingKeysGetTheirDefaults() throws Exception {
        assertEquals(20, Config.defaultAreaXZ);
        // The xz extent of 20 comes from the file's defaults, while y 24 and despawn 0 are the
        // spec's defaults.
        assertEquals(new Config.EntityRule(1, 20, 24, 0), Config.rules.get(new ResourceLocation("minecraft:pig")));
        String file = Files.readString(configFile());
        assertTrue(file.contains("xzHalfExtent = 20"), file);
        assertTrue(file.contains("#Enable debug logging\n\tdebug = false"), file);
        assertTrue(file.contains("attemptIntervalTicks = 1"), file);
    }

    @Test
    void nativeLibraryLoadsOnlyOnTheRustRun() {
        // Boolean.getBoolean reads a system property and gives false when it is absent, so a run
        // that does not set it expects no library.
        assertEquals(Boolean.getBoolean("entityrust.expected"), RustBridge.isAvailable());
    }

    @Test
    void armMachinesLookForTheLibraryInTheirOwnFolder() throws Exception {
        // detectOsSubdir is private, so it is reached by reflection.
        Method detectOsSubdir = RustBridge.class.getDeclaredMethod("detectOsSubdir");
        detectOsSubdir.setAccessible(true);
        String arch = System.getProperty("os.arch");
        System.setProperty("os.arch", "aarch64");
        try {
            assertEquals("linux-aarch64", detectOsSubdir.invoke(null));
        } finally {
            // os.arch is restored even if the assertion fails, so later code sees the real value.
            System.setProperty("os.arch", arch);
        }
    }
}
