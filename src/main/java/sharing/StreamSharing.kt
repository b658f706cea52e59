/*
 * A use case named "StreamSharing"; it has no other state.
 */
package sharing

import camera.UseCase

class StreamSharing : UseCase("StreamSharing")
