/*
 * Base for control events scoped to one tenant; each subclass supplies its MtControlEventType
 * through getType.
 */
package com.dorsadex.spa.core.execution.control.event.mt;

import com.dorsadex.spa.core.execution.control.Control;

public abstract class MtControlEvent extends Control<MtControlEventType> {

    private final String tenant;

    public MtControlEvent(String tenant) {
        this.tenant = tenant;
    }

    public String getTenant() {
        return tenant;
    }
}
