package com.cleversolutions.internal

/** An ad shown while no network has one; mediation offers none (MediationManager.getPlaceholder). */
class Placeholder
