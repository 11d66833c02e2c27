/*
 * Declares an empty, deprecated class that has no fields or behavior.
 */
package com.ixreno.qunchen.aquariumlamp.entity;

@Deprecated
public class JourneyBean {
}
