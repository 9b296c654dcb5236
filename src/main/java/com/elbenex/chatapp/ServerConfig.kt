package com.elbenex.chatapp

import android.content.Context
import android.content.SharedPreferences

/**
 * Podešavanje adrese servera. Čuva se u SharedPreferences da preživi
 * gašenje aplikacije.
 */
object ServerConfig {

    private const val PREF_NAME = "chatapp_server"
    private const val KEY_URL = "server_url"

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)

    fun getUrl(context: Context): String? = prefs(context).getString(KEY_URL, null)

    fun isConfigured(context: Context): Boolean = !getUrl(context).isNullOrBlank()

    /**
     * Sačuvaj adresu servera. Vraća normalizovanu adresu (vidi normalize),
     * ili null ako je ulaz neupotrebljiv (prazan, bez domena) — tada se
     * ništa ne čuva.
     */
    fun setUrl(context: Context, raw: String): String? {
        // Invalid input leaves both the stored URL and ApiService unchanged.
        val normalized = normalize(raw) ?: return null
        prefs(context).edit().putString(KEY_URL, normalized).apply()
        // ApiService is updated right away, so requests use the new address without a restart.
        ApiService.baseUrl = normalized
        return normalized
    }

    fun clear(context: Context) {
        prefs(context).edit().remove(KEY_URL).apply()
        // ApiService gets an empty base URL, and isConfigured reports false afterwards.
        ApiService.baseUrl = ""
    }

    /**
     * Korisnik obično kuca samo domen, npr. "chat.example" —
     * ovdje dodajemo https:// i skidamo eventualne kose crte na kraju.
     * Odbija nešto što očigledno nije URL (nema tačku ili sadrži razmak)
     * umjesto da nastavi sa "https://abcd".
     */
    fun normalize(raw: String): String? {
        val s = raw.trim().removePrefix("https://").removePrefix("http://").trimEnd('/')
        // Only a space is rejected. Tabs or other whitespace inside the address pass through.
        if (s.isEmpty() || !s.contains('.') || s.contains(' ')) return null
        return "https://$s"
    }
}
