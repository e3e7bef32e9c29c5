package model

/**
 * The trail feature's properties; the app reads none of them.
 */
class Properties
