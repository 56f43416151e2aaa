/*
 * Fills a JSON array builder with the given strings as primitives, in list order; an empty list
 * leaves it empty.
 */
package app.linking

import kotlinx.serialization.json.JsonArrayBuilder
import kotlinx.serialization.json.JsonPrimitive

internal class JsonListBuilder(
    private val items: List<String>
) : (JsonArrayBuilder) -> Unit {
    override fun invoke(builder: JsonArrayBuilder) {
        items.forEach { builder.add(JsonPrimitive(it)) }
    }
}
