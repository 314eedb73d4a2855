package au.org.lorlalor.birdata.model.field
