/*
 * Marks a persistent object that exposes a name.
 */
package com.alvilin.client.persistence.common.mixin;

public interface NamedPO {
    String getName();
}
