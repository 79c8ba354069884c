/*
 * Helpers that reach the app-wide container from any Context and rebuild a license row with the
 * time fields and status from a lease snapshot.
 */
@file:JvmName("CapStoreAppKt")

package ng.com.cannysoft.capstore

import android.content.Context

import ng.com.cannysoft.capstore.data.LicenseEntity
import ng.com.cannysoft.capstore.security.LeaseSnapshot

/**
 * The cast only works if CapStoreApp is the registered application class, and it throws if called
 * before its onCreate has set the lateinit container.
 */
fun Context.container(): AppContainer = (applicationContext as CapStoreApp).container

/** Copies time-anchor fields from a [LeaseSnapshot] onto this row. */
fun LicenseEntity.fromSnapshot(snapshot: LeaseSnapshot): LicenseEntity = copy(
    leaseDurationMs = snapshot.leaseDurationMs,
    issuedTrustedMs = snapshot.issuedTrustedMs,
    trustedElapsedMs = snapshot.trustedElapsedMs,
    wallHighWaterMs = snapshot.wallHighWaterMs,
    lastElapsedRealtime = snapshot.lastElapsedRealtime,
    status = snapshot.status,
)
