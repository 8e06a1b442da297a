/*
 * Lists the applications that own scheduled jobs, each with a display string, and resolves a
 * display string back to its constant through a map filled once when the enum class loads.
 */
package com.norlavik.foundation.quartz.entity.enums;

import java.util.HashMap;
import java.util.Map;

public enum AppNames {
    SUPPLY_INBOUND("SupplyInbound"),
    ITEM_INBOUND("ItemInbound"),
    LOCATION_INBOUND("LocationInbound"),
    ORDER_INBOUND("OrderInbound"),
    INBOUND_EVENTS("InboundEvents"),
    OUTBOUND_RELEASE("OutboundRelease"),
    OUTBOUND_PRE_RELEASE("OutboundPreRelease"),
    SUPPLY_OUTBOUND("SupplyOutbound"),
    MAOUTILITIES("MAOUtilities");

    private static final Map<String, AppNames> lookup = new HashMap<>();

    static {
        for (AppNames type : AppNames.values()) {
            lookup.put(type.getName(), type);
        }
    }

    private final String name;

    // this constructor is not visible, so no instances can be created outside this enum
    AppNames(String Name) {
        name = Name;
    }

    /**
     * Matches the display string exactly, so "supplyinbound" or "SUPPLY_INBOUND" returns null.
     */
    public static AppNames get(String name) {
        return lookup.get(name);
    }

    public String getName() {
        return name;
    }
}
