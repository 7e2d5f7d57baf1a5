package meldaza.featdigital.io

/**
 * Price, contact limit and duration describe one plan; isDefault marks the preselected plan.
 */
data class SubscriptionPlan(
    val id: Int,
    val name: String,
    val price: Double,
    val maxContacts: Int,
    val durationDays: Int,
    val isDefault: Boolean,
    /**
     * Quando `true`, ativar este plano concede acesso premium.
     */
    val grantsPremium: Boolean = false,
)
