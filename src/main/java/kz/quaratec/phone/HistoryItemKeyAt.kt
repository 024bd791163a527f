package kz.quaratec.phone
