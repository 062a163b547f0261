/*
 * Starts one game with no saved session, a config whose base URL is loopback port 9 and server id
 * srv-test, and follows one player through joins in @Order order. The player is pending on join,
 * is held while pending, is kicked at the tick limit, and is kept once marked authed. Each test
 * relies on the world and player state the earlier ones leave behind, so none can run alone.
 */
package com.lorvivik.monumentmod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lorvivik.monumentmod.client.auth.ClientAuthManager;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.context.CommandContextBuilder;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.CommandEvent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Jobs 1, 11 and 12: one player joins the integrated server with no Monument session. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ServerJoinTest {

    @BeforeAll
    static void start() throws Exception {
        Game.start("Steve", "[monument]\nbaseUrl = \"http://127.0.0.1:9/api\"\nserverId = \"srv-test\"\n", null);
    }

    @Test
    @Order(1)
    void loaderConstructsTheModWithItsConfigChannelAndServerEvents() throws Exception {
        assertEquals("http://127.0.0.1:9/api", MonumentConfig.BASE_URL.get());
        // JWKS_URL is absent from the toml, so this checks its default value.
        assertEquals("https://api.authhub.example/jwks.json", MonumentConfig.JWKS_URL.get());

        Game.run("join");
        Game.run("screen"); // the hello packet is handled on the client thread after the join
        // The client's server id is the configured srv-test, which it learns from the server after
        // joining.
        assertEquals("srv-test", ClientAuthManager.get().getServerId());
        assertTrue(Game.run("player").contains("monument_pending=1"));
    }

    @Test
    @Order(2)
    void pendingPlayerIsHeldButTheConsoleIsNot() throws Exception {
        String player = Game.run("player");
        for (String effect : List.of("slowness", "jump_boost", "blindness", "weakness")) {
            assertTrue(player.contains(effect), player);
        }
        // While the player is pending, each of these actions must come back cancelled.
        for (String action : List.of("chat hi", "command say hi", "use-block", "use-item", "break", "attack", "pickup", "drop")) {
            assertEquals(action + ": cancelled", Game.run("do " + action));
        }
        CommandSourceStack console = new CommandSourceStack(null);
        // EVENT_BUS.post returns true only when a listener cancels the event, so false means a
        // command from a source that is not a player passes the guard.
        assertFalse(MinecraftForge.EVENT_BUS.post(new CommandEvent(new ParseResults<>(new CommandContextBuilder<>(console)))));
    }

    @Test
    @Order(3)
    void playerNotAuthedIsKickedAfter900Ticks() throws Exception {
        // After 899 ticks the player is still connected; one more tick kicks them with the
        // required message.
        Game.run("tick 899");
        assertFalse(Game.run("player").contains("disconnected"));
        Game.run("tick");
        assertTrue(Game.run("player").contains("disconnected: Monument authentication required."));
    }

    @Test
    @Order(4)
    void authedPlayerIsNotKickedUntilPendingAgainAtALaterLogin() throws Exception {
        Game.run("leave");
        Game.run("join");
        CompoundTag data = Minecraft.m_91087_().player.getPersistentData();
        data.m_128365_("monument_authed", ByteTag.m_128266_((byte) 1));
        data.m_128473_("monument_pending");
        // With authed set and pending removed in the player's data, 1000 ticks pass without a kick
        // and chat is allowed.
        Game.run("tick 1000");
        assertFalse(Game.run("player").contains("disconnected"));
        assertEquals("chat hi: allowed", Game.run("do chat hi"));

        Game.run("leave");
        Game.run("join");
        // The next login makes the player pending again; 900 ticks pass and the next tick kicks
        // with a timed-out message, unlike the required message a never-authed player gets.
        Game.run("tick 900");
        assertFalse(Game.run("player").contains("disconnected"));
        Game.run("tick");
        assertTrue(Game.run("player").contains("disconnected: Monument authentication timed out."));
    }
}
