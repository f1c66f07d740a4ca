package com.nordaria.realanimalsounds;

/**
 * Marks a service that reports the status of the audio cache; AudioCacheService implements it
 * and the screens keep a field of this type for it.
 */
public interface CacheStatusReporter {
}
