/*
 * Declares two marker interfaces, a plugin binding and a reply callback; neither has members.
 */
package engine

interface PluginBinding

interface ReplyCallback
