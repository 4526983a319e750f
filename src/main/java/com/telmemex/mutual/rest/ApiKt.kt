package com.telmemex.mutual.rest
