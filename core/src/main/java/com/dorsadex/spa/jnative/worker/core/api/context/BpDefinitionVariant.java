package com.dorsadex.spa.jnative.worker.core.api.context;

/**
 * A BP definition variant of a digital worker; the first commit names the type only.
 */
public class BpDefinitionVariant {
}
