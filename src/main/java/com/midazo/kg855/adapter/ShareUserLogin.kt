package com.midazo.kg855.adapter

/** The signed-in user; MainActivity holds a field of this type and uses none of it. */
class ShareUserLogin
