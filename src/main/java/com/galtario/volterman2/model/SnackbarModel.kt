package com.galtario.volterman2.model

/**
 * A snackbar request; nothing posts or reads one yet, so it carries no data.
 */
class SnackbarModel
