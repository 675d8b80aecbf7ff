package cz.dorvezo.softphone.functions.data

/** The home bar's slots for custom buttons. */
enum class HomeBarSlot { Custom1, Custom2 }

/** The account details' slots for custom buttons. */
enum class AccountDetailsSlot { Custom1, Custom2, Custom3, Custom4, Custom5 }
