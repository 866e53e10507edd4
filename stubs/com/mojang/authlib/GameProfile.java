// Stand-in for Mojang's authlib com.mojang.authlib.GameProfile (not the real class): only what dev.mc3 and the
// stand-ins call.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {
}
