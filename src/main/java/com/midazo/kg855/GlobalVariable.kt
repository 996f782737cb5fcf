/*
 * Holds constant strings used to build the API requests and the start URL.
 */
package com.midazo.kg855

class GlobalVariable {
    // The site's id at the operator's API
    val gweb_id: String = "1"
    // Put between the site's domain and the language in the start URL
    val web_url: String = "/index.php?lang="
}
