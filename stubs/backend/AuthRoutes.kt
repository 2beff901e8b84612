// Backend stand-in for tests and local runs: auth (register with an e-mailed OTP that goes to the log,
// login, Google login, refresh, me, logout, password reset).
package backend

import java.util.Base64
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject

/**
 * Keeps users, sessions, one-time codes and reset tokens in maps on server.db and answers the auth
 * routes from them. Register and resend store a six-digit VERIFY code keyed by purpose and
 * lowercased e-mail, and verifying it marks the code used and activates the user. Login, Google
 * login and refresh all return the payload built by tokens, which pairs an access token with a
 * random refresh token; refresh replaces that refresh token, and logout flags sessions as revoked.
 * Password reset runs in order: request, then verify-otp, which hands out a one-use reset token,
 * then confirm.
 */
object AuthRoutes : RouteModule {
    private const val CODE_TTL_MS = 10 * 60 * 1000L
    private val random = java.security.SecureRandom()

    /** Issues a new session with its access and refresh tokens. */
    fun openSession(server: StandInServer, user: User): JsonObject {
        val session = Session(server.db.newId(), user.id, newRefreshToken())
        server.db.sessions[session.id] = session
        return tokens(server, user, session)
    }

    private fun tokens(server: StandInServer, user: User, session: Session) = obj(
        "accessToken" to Jwt.issue(user.id, user.email, session.id, server.accessTokenTtlSeconds),
        "refreshToken" to session.refreshToken,
        "sessionId" to session.id,
        "user" to userJson(user),
    )

    private fun newRefreshToken(): String = ByteArray(32).also { random.nextBytes(it) }.let { Base64.getUrlEncoder().withoutPadding().encodeToString(it) }

    fun userJson(u: User) = obj(
        "id" to u.id, "name" to u.name, "email" to u.email, "emailVerifiedAt" to u.emailVerifiedAt,
        "status" to u.status, "isPlatformAdmin" to false, "createdAt" to u.createdAt,
    )

    /** "Sends" a code: records it and writes it to the log, the stand-in's e-mail. */
    private fun sendCode(server: StandInServer, email: String, purpose: String): String {
        val code = "%06d".format(random.nextInt(1_000_000))
        val key = email.lowercase()
        server.db.codes["$purpose:$key"] = Code(code, purpose, System.currentTimeMillis() + CODE_TTL_MS)
        server.db.lastCodeByEmail[key] = code
        server.log("e-mail to $email: your ${if (purpose == "VERIFY") "verification" else "password reset"} code is $code")
        return code
    }

    private fun checkCode(db: Db, email: String, purpose: String, code: String) {
        val c = db.codes["$purpose:${email.lowercase()}"]
        if (c == null || c.used || c.code != code.trim()) bad("Invalid OTP")
        if (c.expiresAt < System.currentTimeMillis()) bad("OTP has expired")
        c.used = true
    }

    override fun register(r: Router) {
        r.post("auth/register", auth = false) { req ->
            val name = req.str("name").trim()
            val email = req.str("email").trim().lowercase()
            val password = req.str("password")
            if (!email.contains('@')) bad("email must be an email")
            if (password.length < 8) bad("password must be longer than or equal to 8 characters")
            val existing = req.db.userByEmail(email)
            val user = when {
                existing == null -> User(req.db.newId(), name, email, hashPassword(password)).also { req.db.users[it.id] = it }
                existing.emailVerifiedAt == null -> existing.also { it.name = name; it.passwordHash = hashPassword(password) }
                else -> fail(409, "Email already registered")
            }
            sendCode(req.server, email, "VERIFY")
            Reply(201, ok(obj("message" to "Registration successful. Check your email for the OTP.", "userId" to user.id), "Registration successful"))
        }

        r.post("auth/verify-email-otp", auth = false) { req ->
            val user = req.db.users[req.str("userId")] ?: notFound("User")
            if (user.emailVerifiedAt != null) bad("Email already verified")
            checkCode(req.db, user.email, "VERIFY", req.str("otp"))
            user.emailVerifiedAt = nowIso()
            user.status = "ACTIVE"
            ok(obj("message" to "Email verified successfully"), "Email verified successfully")
        }

        r.post("auth/resend-email-otp", auth = false) { req ->
            val user = req.db.users[req.str("userId")] ?: notFound("User")
            if (user.emailVerifiedAt != null) bad("Email already verified")
            sendCode(req.server, user.email, "VERIFY")
            ok(obj("message" to "OTP sent"), "OTP sent")
        }

        r.post("auth/login", auth = false) { req ->
            val email = req.str("email")
            val user = req.db.userByEmail(email)
            if (user == null || user.passwordHash == null || user.passwordHash != hashPassword(req.str("password"))) fail(401, "Invalid email or password")
            if (user.emailVerifiedAt == null) fail(403, "Please verify your email before logging in")
            if (user.status != "ACTIVE") fail(403, "Account is ${user.status.lowercase()}")
            ok(openSession(req.server, user), "Login successful")
        }

        // The sign-in service here is a stand-in too: it accepts the ID token the app's Google
        // stand-in hands over, a JWT whose payload carries email (and name), without a signature check.
        r.post("auth/google", auth = false) { req ->
            val idToken = req.str("idToken")
            // Only the middle segment is Base64url-decoded and read, and neither issuer nor
            // audience is checked, whereas Google's own ID-token verification rejects a token
            // whose signature, issuer or audience does not match.
            val claims = runCatching {
                Json.parseToJsonElement(String(Base64.getUrlDecoder().decode(idToken.split('.')[1]))) as JsonObject
            }.getOrNull() ?: fail(401, "Invalid Google ID token")
            val email = claims.str("email")?.lowercase() ?: fail(401, "Invalid Google ID token")
            val exp = claims.num("exp")?.toLong()
            if (exp != null && exp * 1000 < System.currentTimeMillis()) fail(401, "Google ID token expired")
            val user = req.db.userByEmail(email)
                ?: User(req.db.newId(), claims.str("name") ?: email.substringBefore('@'), email, null).also { req.db.users[it.id] = it }
            if (user.emailVerifiedAt == null) { user.emailVerifiedAt = nowIso(); user.status = "ACTIVE" }
            ok(openSession(req.server, user), "Login successful")
        }

        r.post("auth/refresh", auth = false) { req ->
            val session = req.db.sessions[req.str("sessionId")] ?: fail(401, "Invalid session")
            if (session.revoked) fail(401, "Session revoked")
            if (session.refreshToken != req.str("refreshToken")) fail(401, "Invalid refresh token")
            val user = req.db.users[session.userId] ?: fail(401, "Invalid session")
            session.refreshToken = newRefreshToken()
            ok(tokens(req.server, user, session), "Token refreshed")
        }

        r.get("auth/me") { req -> ok(userJson(req.user)) }

        r.post("auth/logout") { req ->
            req.session.revoked = true
            ok(obj("message" to "Logged out"), "Logged out")
        }

        r.post("auth/logout-all") { req ->
            val uid = req.user.id
            req.db.sessions.values.filter { it.userId == uid }.forEach { it.revoked = true }
            ok(obj("message" to "Logged out from all devices"), "Logged out from all devices")
        }

        r.post("auth/password-reset/request", auth = false) { req ->
            val email = req.str("email").trim().lowercase()
            // Same answer whether or not the address is known; a code goes out only for a known one.
            if (req.db.userByEmail(email) != null) sendCode(req.server, email, "RESET")
            ok(obj("message" to "If the email exists, a reset code has been sent"), "If the email exists, a reset code has been sent")
        }

        r.post("auth/password-reset/verify-otp", auth = false) { req ->
            val email = req.str("email").trim().lowercase()
            req.db.userByEmail(email) ?: bad("Invalid OTP")
            checkCode(req.db, email, "RESET", req.str("otp"))
            val token = newRefreshToken()
            req.db.resetTokens[token] = email
            ok(obj("message" to "OTP verified", "resetToken" to token), "OTP verified")
        }

        r.post("auth/password-reset/confirm", auth = false) { req ->
            val email = req.db.resetTokens.remove(req.str("resetToken")) ?: bad("Invalid or expired reset token")
            val pw = req.str("newPassword")
            if (pw.length < 8) bad("newPassword must be longer than or equal to 8 characters")
            val user = req.db.userByEmail(email) ?: notFound("User")
            user.passwordHash = hashPassword(pw)
            if (user.emailVerifiedAt == null) { user.emailVerifiedAt = nowIso(); user.status = "ACTIVE" }
            // A new password ends every open session.
            req.db.sessions.values.filter { it.userId == user.id }.forEach { it.revoked = true }
            ok(obj("message" to "Password reset successful"), "Password reset successful")
        }
    }
}
