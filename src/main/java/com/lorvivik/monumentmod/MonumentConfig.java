/*
 * Builds one Forge config spec in a static initializer and registers it as a COMMON config through
 * register(). The base URL, JWKS URL and server id are defined inside the "monument" section. The
 * ConfigValue fields keep those definitions, and their get() calls return the values from the
 * loaded config file.
 */
package com.lorvivik.monumentmod;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

public class MonumentConfig {

    public static final ForgeConfigSpec SPEC;

    public static ForgeConfigSpec.ConfigValue<String> BASE_URL;
    public static ForgeConfigSpec.ConfigValue<String> JWKS_URL;

    public static ForgeConfigSpec.ConfigValue<String> SERVER_ID;
    public static final ForgeConfigSpec.ConfigValue<String> EXPECTED_ISSUER;

    static {
        ForgeConfigSpec.Builder b = new ForgeConfigSpec.Builder();

        b.push("monument");

        BASE_URL = b
                .comment("Base URL of Monument auth service")
                .define("baseUrl", "https://authhub.example/api");

        JWKS_URL = b
                .comment("JWKS URL used to verify join JWT signatures")
                .define("jwksUrl", "https://api.authhub.example/jwks.json");

        SERVER_ID = b
                .comment("This server's Monument server_id; must match join token claim")
                .define("serverId", "CHANGE_ME");

        b.pop();

        // This entry is defined after pop(), so expected_issuer sits at the top level of the file,
        // outside the monument section.
        EXPECTED_ISSUER = b
                .comment("Expected JWT issuer (iss) for join tokens.")
                .define("expected_issuer", "https://authhub.example");

        // build() covers only the entries defined before it, so every define call has to come
        // first.
        SPEC = b.build();
    }

    public static void register() {
        ModLoadingContext.get().registerConfig(ModConfig.Type.COMMON, SPEC);
    }
}
