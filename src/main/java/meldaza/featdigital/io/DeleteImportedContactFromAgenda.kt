package meldaza.featdigital.io

import android.content.Context

suspend fun deleteImportedContactFromAgenda(context: Context, rawContactId: Long): Boolean = TODO("issue 4")
