/*
 * Groups immutable value holders for replies: three wrappers each pair a code and a message with
 * one nested record, and one holds only the code and message. Every field is a non-null String
 * apart from those nested records, so no instance can be built with a missing value.
 */
package com.midazo.kg855

class UserEntity {

    /**
     * Wraps one Data record; as a data class its equality and copy cover all three properties.
     */
    data class MineUserInfo(
        val code: String,
        val msg: String,
        val data: Data
    )

    data class Data(
        val user_id: String,
        val agent_id: String,
        val balance: String,
        val session_id: String,
        val full_name: String,
        val id_mod_currency: String,
        val currency_name: String,
        val id_mod_bank: String,
        val address_bank: String,
        val bank_acc_name: String,
        val bank_acc_no: String,
        val mem_level: String,
        val tel: String,
        val email: String,
        val open_time: String,
        val gppoker_on: String,
        val poker_id: String,
        val referral_name: String,
        val referral_id: String,
        val useracc: String,
        val password: String
    )

    /**
     * Carries only the status pair, with no nested record.
     */
    data class DataLogout(
        val code: String,
        val msg: String
    )

    /**
     * Names its message errMsg, unlike the msg of the other wrappers.
     */
    data class DomainInfo(
        val code: String,
        val errMsg: String,
        val data: DataDomain
    )


    data class DataCurrency(
        val code: String,
        val msg: String,
        val data: DataCur
    )

    /**
     * Holds every value as text, versions and flags included, so any numeric or boolean use needs
     * parsing first.
     */
    data class DataDomain(
        val domain: String,
        val logo: String,
        val app_icon: String,
        val ios_link_cn: String,
        val ios_link: String,
        val android_link: String,
        val download_page: String,
        val dir: String,
        val app_lang: String,
        val app_name: String,
        val ios_version: String,
        val android_version: String,
        val new_tab: String
    )


    /**
     * Deposit and withdrawal limits are text as well, and nothing here checks that a minimum stays
     * below its maximum.
     */
    data class DataCur(
        val account: String,
        val bank_level: String,
        val bank_name: String,
        val currency: String,
        val currency_name: String,
        val id_mod_bank: String,
        val id_mod_bank_account: String,
        val logo: String,
        val max_deposit: String,
        val max_withdraw: String,
        val min_deposit: String,
        val min_withdraw: String,
        val no: String,
        val online: String,
        val type: String
    )
}
