// Spigot/Paper API stand-in.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.inventory.meta.BookMeta;

public interface PlayerEditBookEvent {
    Player getPlayer();
    BookMeta getNewBookMeta();
    void setCancelled(boolean cancel);
}
