/*
 * Gives each manager subclass a log tag taken from its runtime class's simple name.
 */
package ru.torritra.torritra.live.platforms.youtube

/**
 * Base of the platform managers: gives each one its log tag.
 */
abstract class PlatformManager {
    val tag: String
        get() = javaClass.simpleName
}
