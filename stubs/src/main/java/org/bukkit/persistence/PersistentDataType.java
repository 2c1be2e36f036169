// Stand-in for the Bukkit server API: only the members WorldSlim and the stand-in server call.
package org.bukkit.persistence;

public interface PersistentDataType<P, C> {
    PersistentDataType<Byte, Byte> BYTE = () -> Byte.class;
    PersistentDataType<Long, Long> LONG = () -> Long.class;

    Class<C> getComplexType();
}
