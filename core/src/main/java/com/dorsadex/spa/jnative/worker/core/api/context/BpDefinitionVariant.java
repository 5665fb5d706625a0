package com.dorsadex.spa.jnative.worker.core.api.context;

/**
 * A BP definition variant of a digital worker.
 */
public class BpDefinitionVariant {
}
