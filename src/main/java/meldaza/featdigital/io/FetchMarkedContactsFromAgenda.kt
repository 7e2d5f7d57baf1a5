package meldaza.featdigital.io

import android.content.Context

suspend fun fetchMarkedContactsFromAgenda(context: Context): List<AgendaMarkedContact> = TODO("issue 4")
