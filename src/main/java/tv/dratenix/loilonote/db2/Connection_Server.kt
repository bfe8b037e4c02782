/*
 * Maps a server frontend URL to a local Server row id, inserting a row the first time a URL is
 * seen. Each function does its lookup and any insert in one transaction. resolveServerIdentity
 * always returns an identity, while ensureServerIdentity checks an existing identity against the
 * stored row.
 */
package tv.dratenix.loilonote.db2

import tv.dratenix.loilonote.db2.core.Server
import tv.dratenix.napis.ServerIdentity
import tv.dratenix.napis.ServerInformation
import tv.dratenix.support.LoiLog

fun Connection.resolveServerIdentity(serverInformation: ServerInformation): ServerIdentity {
    return transaction {
        val server = orma.selectFromServer()
            .uriEq(serverInformation.frontendUrl)
            .valueOrNull()

        if (server != null) {
            LoiLog.d("Found server(id=${server.id}, uri=${server.uri}).")
            ServerIdentity(server.id, serverInformation)
        } else {
            val newServer = orma.createServer {
                Server(serverInformation.frontendUrl)
            }

            LoiLog.d("Create server(id=${newServer.id}, uri=${newServer.uri}).")
            ServerIdentity(newServer.id, serverInformation)
        }
    }
}

// Returns null when the stored server id already matches the given identity.
fun Connection.ensureServerIdentity(serverIdentity: ServerIdentity): ServerIdentity? {
    return transaction {
        val server = orma.selectFromServer()
            .uriEq(serverIdentity.frontendUrl)
            .valueOrNull()

        if (server != null) {
            // A non-null result means either the caller's id differs from the stored one or a new
            // row was made. For example, identity id 3 against stored id 5 returns an identity
            // with id 5.
            if (server.id == serverIdentity.id) {
                null
            } else {
                ServerIdentity(server.id, ServerInformation(serverIdentity))
            }
        } else {
            val newServer = orma.createServer {
                Server(serverIdentity.frontendUrl)
            }
            LoiLog.d("Create server(id=${newServer.id}, uri=${newServer.uri}).")
            ServerIdentity(newServer.id, ServerInformation(serverIdentity))
        }
    }
}
