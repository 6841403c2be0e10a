/*
 * Stand-in for the ad service's SDK (an ad service is not rebuilt): the type of a loaded ad.
 */
package com.zero.iad.core.compatible;

public interface Ad {
}
