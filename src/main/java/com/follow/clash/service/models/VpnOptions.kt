/*
 * A member-less options type whose instances are passed around, with the current one tracked by
 * reference.
 */
package com.follow.clash.service.models

class VpnOptions
