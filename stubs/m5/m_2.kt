// Stand-in for a library's JSON reader; Gson does the work.
package m5

import com.google.gson.Gson

class m_2 {
  fun b(type: Class<*>, json: String?): Any? = Gson().fromJson(json, type)
}
