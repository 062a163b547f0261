package com.lorvivik.monumentmod;

import com.lorvivik.monumentmod.net.MonumentNet;
import com.lorvivik.monumentmod.server.MonumentGuardEvents;
import com.lorvivik.monumentmod.server.MonumentServerEvents;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.common.Mod;

/**
 * Entry point constructed by the loader. Registers the config, the network channel and the server
 * event handlers, whose subscribe methods are instance methods.
 */
@Mod("monumentmod")
public class MonumentMod {
    public static final Logger LOGGER = LoggerFactory.getLogger("monumentmod");

    public MonumentMod() {
        MonumentConfig.register();
        MonumentNet.register();

        MinecraftForge.EVENT_BUS.register(new MonumentServerEvents());
        MinecraftForge.EVENT_BUS.register(new MonumentGuardEvents());
    }
}
