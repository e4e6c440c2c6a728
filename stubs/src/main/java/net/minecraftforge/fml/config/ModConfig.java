// Stand-in for Forge's ModConfig: a mod's spec bound to its file <modid>-<type>.toml in the config folder.
package net.minecraftforge.fml.config;

import java.io.IOException;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.loading.FMLPaths;

public class ModConfig {
    public enum Type { COMMON }

    private final ForgeConfigSpec spec;
    private final String fileName;

    public ModConfig(Type type, ForgeConfigSpec spec, String modId) {
        this.spec = spec;
        this.fileName = modId + "-" + type.name().toLowerCase(Locale.ROOT) + ".toml";
    }

    public ForgeConfigSpec getSpec() {
        return spec;
    }

    public void load() throws IOException {
        spec.load(FMLPaths.CONFIGDIR.get().resolve(fileName));
    }
}
