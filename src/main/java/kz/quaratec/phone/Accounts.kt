package kz.quaratec.phone

import android.content.Context
import android.net.Uri
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Сохранённые номера и активный из них, в SharedPreferences (JSON). */
object Accounts {
    private fun p(ctx: Context) = ctx.getSharedPreferences("quaratec_accounts", Context.MODE_PRIVATE)

    fun list(ctx: Context): List<Account> {
        val arr = JSONArray(p(ctx).getString("list", "[]"))
        return (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val c = o.getJSONObject("cfg")
            Account(o.getString("id"), o.getString("title"), SipConfig(
                server = c.getString("server"), port = c.getInt("port"), transport = c.getString("transport"),
                login = c.getString("login"), password = c.getString("password"),
                displayName = c.getString("displayName"), proxy = c.getString("proxy"),
            ))
        }
    }

    private fun save(ctx: Context, list: List<Account>) {
        val arr = JSONArray()
        list.forEach { a ->
            val c = a.cfg
            arr.put(JSONObject().put("id", a.id).put("title", a.title).put("cfg", JSONObject()
                .put("server", c.server).put("port", c.port).put("transport", c.transport)
                .put("login", c.login).put("password", c.password)
                .put("displayName", c.displayName).put("proxy", c.proxy)))
        }
        p(ctx).edit().putString("list", arr.toString()).apply()
    }

    fun activeId(ctx: Context): String? = p(ctx).getString("active", null)

    /** Активный номер; если его id пропал — первый из списка. */
    fun active(ctx: Context): Account? {
        val all = list(ctx)
        val id = activeId(ctx)
        return all.firstOrNull { it.id == id } ?: all.firstOrNull()
    }

    /** Новый номер при editId == null, иначе замена номера с этим id. */
    fun upsert(ctx: Context, cfg: SipConfig, label: String, editId: String?): Account {
        val acc = Account(editId ?: UUID.randomUUID().toString(), label, cfg)
        val all = list(ctx)
        save(ctx, if (all.any { it.id == editId }) all.map { if (it.id == editId) acc else it } else all + acc)
        return acc
    }

    fun setActive(ctx: Context, id: String) {
        p(ctx).edit().putString("active", id).apply()
    }

    fun remove(ctx: Context, id: String) {
        save(ctx, list(ctx).filter { it.id != id })
    }
}

/**
 * Ссылка настройки номера, например
 * quaratec-sip://add?server=pbx.example&port=5080&transport=tcp&login=101&password=s3cret&name=Ivan&proxy=&label=Office
 */
object Provisioning {
    fun parse(uri: String): Provisioned? {
        val u = Uri.parse(uri)
        if (u.scheme != "quaratec-sip" || !u.isHierarchical) return null
        fun q(name: String) = u.getQueryParameter(name)?.trim().orEmpty()
        val server = q("server")
        val login = q("login")
        if (server.isEmpty() || login.isEmpty()) return null
        val cfg = SipConfig(
            server = server,
            port = q("port").toIntOrNull() ?: 5060,
            transport = q("transport").lowercase().ifEmpty { "udp" },
            login = login,
            password = q("password"),
            displayName = q("name"),
            proxy = q("proxy"),
        )
        return Provisioned(cfg, q("label").ifEmpty { login })
    }
}
