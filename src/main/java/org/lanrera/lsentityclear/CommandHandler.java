/*
 * Registers a command tree rooted at "entityclear" on the Forge event bus. Its reload branch
 * rereads the config file, its debug branch reads or changes the shared Config.debug flag, and its
 * stats branch prints the counters kept by StatsTracker. Each handler replies through the source's
 * m_288197_ with a text component built inside a supplier, and each returns 1.
 */
package org.lanrera.lsentityclear;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = Lsentityclear.MODID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class CommandHandler {
    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();
        // The requires predicate sits on the root node, so it gates reload, debug and stats alike:
        // a source for which m_6761_(2) is false can run none of them.
        dispatcher.register(Commands.m_82127_("entityclear")
            .requires(src -> src.m_6761_(2))
            .then(Commands.m_82127_("reload").executes(ctx -> {
                // This reads the TOML file directly instead of waiting for a config event, so the
                // Config fields change at once; if reading fails, the fields fall back to the
                // values already held by the spec.
                Config.forceReloadFromDisk();
                ctx.getSource().m_288197_(() -> Component.m_237113_("[" + Lsentityclear.MODID + "] Config reloaded."), true);
                return 1;
            }))
            .then(Commands.m_82127_("debug")
                .executes(ctx -> {
                    // The bare "debug" node only reports the flag; unlike the on, off and toggle
                    // setters, it passes false as the second argument.
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[" + Lsentityclear.MODID + "] Debug is " + Config.debug), false);
                    return 1;
                })
                .then(Commands.m_82127_("on").executes(ctx -> {
                    Config.debug = true;
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[" + Lsentityclear.MODID + "] Debug set to true"), true);
                    return 1;
                }))
                .then(Commands.m_82127_("off").executes(ctx -> {
                    Config.debug = false;
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[" + Lsentityclear.MODID + "] Debug set to false"), true);
                    return 1;
                }))
                .then(Commands.m_82127_("toggle").executes(ctx -> {
                    // The new value goes into a local because the lambda below may capture only
                    // effectively final variables; this way the reply shows exactly what was
                    // written.
                    boolean value = !Config.debug;
                    Config.debug = value;
                    ctx.getSource().m_288197_(() -> Component.m_237113_("[" + Lsentityclear.MODID + "] Debug set to " + value), true);
                    return 1;
                }))
            )
            .then(Commands.m_82127_("stats").executes(CommandHandler::showStats))
        );
    }

    /**
     * Sends four lines in a fixed order: Rust spawn decisions, Java spawn checks, tick cycles and
     * despawns. The counters are read inside each supplier, not before the call.
     */
    private static int showStats(CommandContext<CommandSourceStack> ctx) {
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format(
                "[%s] Rust spawn: %d requests (%d allow / %d deny, %d fallback)",
                Lsentityclear.MODID,
                StatsTracker.rustSpawnRequests(),
                StatsTracker.rustSpawnAllows(),
                StatsTracker.rustSpawnDenies(),
                StatsTracker.rustSpawnFallbacks()
            )),
            false
        );
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format(
                "[%s] Java spawn: %d checks (%d allow / %d deny)",
                Lsentityclear.MODID,
                StatsTracker.javaSpawnChecks(),
                StatsTracker.javaSpawnAllows(),
                StatsTracker.javaSpawnDenies()
            )),
            false
        );
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format(
                "[%s] Ticks: Rust %d cycles (%d fallback) / Java %d cycles",
                Lsentityclear.MODID,
                StatsTracker.rustTickCycles(),
                StatsTracker.rustTickFallbacks(),
                StatsTracker.javaTickCycles()
            )),
            false
        );
        ctx.getSource().m_288197_(
            () -> Component.m_237113_(String.format(
                "[%s] Despawns: Rust %d / Java %d",
                Lsentityclear.MODID,
                StatsTracker.rustDespawns(),
                StatsTracker.javaDespawns()
            )),
            false
        );
        // Returns 1, so Brigadier reports one success whatever the counter values are.
        return 1;
    }
}
