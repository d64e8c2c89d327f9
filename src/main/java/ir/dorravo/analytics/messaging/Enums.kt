/*
 * Closed value sets that Gson writes by constant name, so USD goes out as the string USD.
 */
package ir.dorravo.analytics.messaging

enum class RevenueCurrency { IRR, USD, EUR }

enum class UserGender { MALE, FEMALE, OTHER }

enum class MessageChannel { SMS, PUSH, EMAIL }
