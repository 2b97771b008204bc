package com.daldania.bozhu.net

import java.io.IOException

/** 带错误码的接口异常。 */
class ApiException(val code: Int, message: String) : IOException(message)
