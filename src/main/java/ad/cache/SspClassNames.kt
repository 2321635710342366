package ad.cache

import java.util.Locale

/**
 * The SSP adapters the SDK knows: their class names, which CrackleSdk.initialize instantiates
 * by reflection, and their SSP names (SSP.name). countryCodes are the ISO 3166 country codes,
 * lower case, that MediationManager.setCountryCode accepts.
 */
object SspClassNames {
    val list = mutableListOf(
        "tech.jalvalor.s5.ZZS5",
        "tech.jalvalor.s10.ZZS10",
        "tech.jalvalor.s5.ZZS12",
        "tech.jalvalor.s13.ZZS13",
        "tech.jalvalor.s14.ZZS14",
        "tech.jalvalor.s3.ZZS17",
        "tech.jalvalor.s14.ZZS18"
    )

    val names = listOf("5", "10", "12", "13", "14", "17", "18")

    val countryCodes: Set<String> = Locale.getISOCountries().map { it.lowercase() }.toSet()
}
