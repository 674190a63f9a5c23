package com.galtario.volterman2.model

/**
 * The "user" object of the login and assign-device replies; the app reads none of its keys.
 */
class UserModel
