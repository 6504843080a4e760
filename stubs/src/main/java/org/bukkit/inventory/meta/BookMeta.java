// Spigot/Paper API stand-in.
package org.bukkit.inventory.meta;

import java.util.List;

public interface BookMeta {
    List<String> getPages();
    default int getPageCount() { return getPages().size(); }
}
