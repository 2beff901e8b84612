package com.evrabex.app.data.remote.dto
