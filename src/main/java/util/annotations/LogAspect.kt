/*
 * Tags a log message by aspect; the loggers print the tag in brackets.
 */
package util.annotations

enum class LogAspect {
    PRIVATE,
    PUBLIC
}
