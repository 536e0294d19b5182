package app.model

/** A section title row in a mixed list. */
class Title(var text: String?)
