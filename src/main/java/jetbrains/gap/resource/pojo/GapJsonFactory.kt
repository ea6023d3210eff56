/*
 * Jackson JsonFactory built on the given codec, adding no behaviour
 */
package jetbrains.gap.resource.pojo

import com.fasterxml.jackson.core.JsonFactory
import com.fasterxml.jackson.core.ObjectCodec

class GapJsonFactory(codec: ObjectCodec?) : JsonFactory(codec)
