package com.daldavel.module.userengagement;

/**
 * Marks a request that UserEngagementNetwork sends.
 */
public interface UserEngagementNetworkInterface {
}
