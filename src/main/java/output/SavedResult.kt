/*
 * An empty class that a capture callback receives through onSaved.
 */
package output

class SavedResult
