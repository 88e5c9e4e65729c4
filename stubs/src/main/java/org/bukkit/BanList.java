// Stand-in for Bukkit's org.bukkit.BanList interface: profile bans only.
package org.bukkit;

import java.util.Date;

public interface BanList {
    enum Type {
        PROFILE
    }

    BanEntry addBan(String target, String reason, Date expires, String source);
}
