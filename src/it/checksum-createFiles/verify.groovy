import java.security.MessageDigest

def hex = { String algorithm, File file -> MessageDigest.getInstance(algorithm).digest(file.bytes).encodeHex().toString() }
def jar = new File(basedir, 'target/checksum-createFiles-1.0.0.jar')
def repo = new File(localRepositoryPath, 'it/sample/checksum-createFiles/1.0.0')
for (extension in ['md5', 'sha1']) {
    def algorithm = extension == 'md5' ? 'MD5' : 'SHA-1'
    def jarSum = hex(algorithm, jar)
    def pomSum = hex(algorithm, new File(basedir, 'pom.xml'))
    assert new File(basedir, "target/checksum-createFiles-1.0.0.jar.$extension").text == jarSum
    assert new File(basedir, "target/checksum-createFiles-1.0.0.pom.$extension").text == pomSum
    assert new File(repo, "checksum-createFiles-1.0.0.jar.$extension").text == jarSum
    assert new File(repo, "checksum-createFiles-1.0.0.pom.$extension").text == pomSum
}
