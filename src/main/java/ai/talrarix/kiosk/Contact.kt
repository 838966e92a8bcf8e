/*
 * Holds one contact, considered set only when its phone is not blank.
 */
package ai.talrarix.kiosk

/** Un contacto: nombre, teléfono y, opcionalmente, id y relación. */
data class Contact(
    val name: String,
    val phone: String,
    val id: String = "",
    val relation: String = ""
) {
    val isSet: Boolean get() = phone.isNotBlank()
}
