/*
 * Four tone names, each matching a color constant in Tokens.Hex.
 */
package io.wellelio.app.generated

enum class Tone { GREEN, AMBER, BLUE, RED }
