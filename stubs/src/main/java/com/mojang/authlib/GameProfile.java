// Stand-in for Mojang authlib's GameProfile: a player's name, no sign-in service behind it.
package com.mojang.authlib;

public record GameProfile(String getName) {
}
