/*
 * Stand-in for AWS's region list (com.amazonaws.regions.Regions).
 */
package com.amazonaws.regions;

public enum Regions {
    US_EAST_1
}
