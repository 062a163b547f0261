/*
 * Pairs a pass-or-fail flag with a name.
 */
package com.lorvivik.monumentmod.server.jwt;

public record JoinVerifyResult(boolean ok, String name) {
}
