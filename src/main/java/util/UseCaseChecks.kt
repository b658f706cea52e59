/*
 * A use case counts as video capture only when its name is exactly "VideoCapture".
 */
package util

import camera.UseCase

object UseCaseChecks {
    @JvmStatic
    fun isVideoCapture(useCase: UseCase): Boolean = useCase.name == "VideoCapture"
}
