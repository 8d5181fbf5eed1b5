package com.obvetor.erp.network
